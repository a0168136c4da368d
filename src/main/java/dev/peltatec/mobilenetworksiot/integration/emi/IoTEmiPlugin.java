/*
 * EMI entry point that registers three of the addon's items as workstations for vanilla crafting
 * and attaches a CrafterRecipeHandler to the crafter menu type. The handler and a completion flag
 * are kept in public static fields so other code can tell whether EMI loaded the plugin.
 */
package dev.peltatec.mobilenetworksiot.integration.emi;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.stack.EmiStack;
import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

@EmiEntrypoint
@DiagnosticsInstrumented
public final class IoTEmiPlugin implements EmiPlugin {

    /** Set once EMI has called {@link #register}. */
    public static boolean registered;
    /**
     * Null until register runs; each call to register replaces it with a new handler.
     */
    public static CrafterRecipeHandler crafterHandler;

    public IoTEmiPlugin() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.IoTEmiPlugin#<init>()V");
        try {
        } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.IoTEmiPlugin#<init>()V", e, null); throw e; }
    }

    @Override
    public void register(EmiRegistry registry) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.integration.emi.IoTEmiPlugin#register(Ldev/emi/emi/api/EmiRegistry;)V");
        try {
            // Workstation entries are shown beside vanilla crafting recipes in EMI.
            registry.addWorkstation(VanillaEmiRecipeCategories.CRAFTING, EmiStack.of(IoTAddon.STORAGE_ITEM.get()));
            registry.addWorkstation(VanillaEmiRecipeCategories.CRAFTING, EmiStack.of(IoTAddon.CRAFTER_ITEM.get()));
            registry.addWorkstation(VanillaEmiRecipeCategories.CRAFTING, EmiStack.of(IoTAddon.STORAGE_TABLET.get()));
            crafterHandler = new CrafterRecipeHandler();
            // Linked to the crafter menu type, so EMI only offers this handler on screens that
            // show that menu.
            registry.addRecipeHandler(IoTAddon.CRAFTER_MENU.get(), crafterHandler);
            // Set last, so it stays false if any registration above throws.
            registered = true;
        } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.integration.emi.IoTEmiPlugin#register(Ldev/emi/emi/api/EmiRegistry;)V", e, null); throw e; }
    }
}
