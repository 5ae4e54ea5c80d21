package com.valsavik.truewindow.mixin;

import com.mojang.blaze3d.platform.Window;
import com.valsavik.truewindow.TrueWindowFabric;

import org.lwjgl.glfw.GLFWNativeWin32;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Window.class)
public abstract class WindowMixin {
    /**
     * Hands the native Win32 handle over once the window exists. GLFWNativeWin32 only works on
     * Windows, so it is not touched elsewhere.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void truewindow$onCreate(CallbackInfo ci) {
        if (TrueWindowFabric.IS_WINDOWS) TrueWindowFabric.setupWindow(GLFWNativeWin32.glfwGetWin32Window(((Window) (Object) this).handle()));
    }
}
