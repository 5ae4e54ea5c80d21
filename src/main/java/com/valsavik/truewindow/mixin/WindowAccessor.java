/*
 * Casting a Window to this interface lets callers assign its private framebufferWidth and
 * framebufferHeight fields directly, one setter per field.
 */
package com.valsavik.truewindow.mixin;

import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Window.class)
public interface WindowAccessor {
    @Accessor("framebufferWidth")
    void setFramebufferWidth(int value);

    @Accessor("framebufferHeight")
    void setFramebufferHeight(int value);
}
