package com.prirovo.pressdemo.FoodSearchAPI;

import com.prirovo.pressdemo.FoodSearchAPI.SearchResult.FMFood;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The app backend's branded food search (Retrofit), relative to R.string.BASE_URL. Both calls
 * carry the signed-in user's credentials.
 */
public interface FMFoodSearchAPI {

    /**
     * Branded foods matching a text query, a page (from 1) of at most limit foods.
     */
    @GET("fm/search")
    Call<List<FMFood>> getSearchByQuery(@Query("password") String password,
                                        @Query("email") String email,
                                        @Query("query") String query,
                                        @Query("limit") int limit,
                                        @Query("page") int page);

    /**
     * The branded food with this EAN, as a list of none or one.
     */
    @GET("fm/ean")
    Call<List<FMFood>> getSearchByEan(@Query("password") String password,
                                      @Query("email") String email,
                                      @Query("ean") String ean);
}
