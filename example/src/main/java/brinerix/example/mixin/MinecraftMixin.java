/*
 * Queues the example's window at the start of every game tick by calling ExampleMod.deferWindow
 * before runTick's own code runs.
 */
package brinerix.example.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import brinerix.example.ExampleMod;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    @Inject(method = "runTick", at = @At("HEAD"))
    private void example$deferWindow(CallbackInfo ci) {
        ExampleMod.deferWindow();
    }
}
