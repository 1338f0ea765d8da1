package app.database;

/**
 * A branded (packaged) food from a food search, with the product details that a built-in food
 * has not.
 */
public interface BrandNameProvider {
    String getBrandNameData();

    String getEAN();

    /**
     * The serving size is a bare number; its unit comes from getServingSizeUnits.
     */
    float getServingSize();

    Integer getServingSizeUnits();

    String getIngredientsData();
}
