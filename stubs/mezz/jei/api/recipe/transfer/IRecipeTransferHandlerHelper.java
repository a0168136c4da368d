// Stand-in for JEI's IRecipeTransferHandlerHelper (mezz.jei.api.recipe.transfer): creates transfer errors.
package mezz.jei.api.recipe.transfer;

import net.minecraft.network.chat.Component;

public interface IRecipeTransferHandlerHelper {
    IRecipeTransferError createUserErrorWithTooltip(Component tooltipMessage);
}
