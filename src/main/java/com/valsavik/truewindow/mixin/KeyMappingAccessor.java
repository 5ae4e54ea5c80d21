/*
 * Mixin implements this interface on KeyMapping at runtime, so a KeyMapping cast to it exposes its
 * private key field.
 */
package com.valsavik.truewindow.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(KeyMapping.class)
public interface KeyMappingAccessor {
    @Accessor("key")
    InputConstants.Key getKey();
}
