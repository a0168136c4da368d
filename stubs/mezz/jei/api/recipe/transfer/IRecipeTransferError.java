// Stand-in for JEI's IRecipeTransferError (mezz.jei.api.recipe.transfer): why a recipe transfer is refused.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
    Type getType();

    enum Type {
        INTERNAL, USER_FACING, COSMETIC;
    }
}
