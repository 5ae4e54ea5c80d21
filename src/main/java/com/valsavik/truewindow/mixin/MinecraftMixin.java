package com.valsavik.truewindow.mixin;

import com.valsavik.truewindow.TrueWindowFabric;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    /**
     * Runs the mod's window logic at the end of every client tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void truewindow$onTick(CallbackInfo ci) {
        TrueWindowFabric.onTick((Minecraft) (Object) this);
    }
}
