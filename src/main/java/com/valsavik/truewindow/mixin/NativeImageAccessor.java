/*
 * Casting a NativeImage to this interface reads the long held in its private pixels field.
 */
package com.valsavik.truewindow.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(NativeImage.class)
public interface NativeImageAccessor {
    @Accessor("pixels")
    long getPixels();
}
