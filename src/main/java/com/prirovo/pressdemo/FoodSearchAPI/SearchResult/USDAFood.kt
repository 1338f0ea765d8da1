/*
 * Represents one food from a USDA search result and adapts it to the app's FoodSuggestion and
 * BrandNameProvider interfaces, so search hits can be handled through the same calls as other
 * suggestions. It also implements Parcelable. writeToParcel writes the twelve properties in
 * declaration order, and the Parcel constructor reads them back in that same order. CREATOR uses
 * that constructor to rebuild instances.
 */
package com.prirovo.pressdemo.FoodSearchAPI.SearchResult

import android.os.Parcel
import android.os.Parcelable
import app.database.BrandNameProvider
import app.database.FoodSuggestion
import com.google.gson.annotations.Expose
data class USDAFood(
    @Expose
    val brandName: String?,
    @Expose
    val brandOwner: String?,
    @Expose
    val dataSource: String?,
    @Expose
    val dataType: String?,
    @Expose
    val description: String?,
    @Expose
    val fdcId: Int,
    @Expose
    val foodCategory: String?,
    @Expose
    val gtinUpc: String?,
    @Expose
    val ingredients: String?,
    @Expose
    val lowercaseDescription: String?,
    @Expose
    val servingSize: Double,
    @Expose
    val servingSizeUnit: String?
) :
    FoodSuggestion, Parcelable, BrandNameProvider {

    /**
     * Reads values in exactly the order writeToParcel writes them. If either side is reordered,
     * every later value shifts; for example, readInt would consume bytes written for a string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readDouble(),
        parcel.readString()
    )

    override fun getIsMeal(): Boolean = true
    /**
     * Calling toString on a null String? yields the text "null" instead of throwing, so a missing
     * description or brandOwner shows up as that word.
     */
    override fun getSuggestionLabel(): String = description.toString()
    override fun getSuggestionSubLabel(): String = brandOwner.toString()
    override fun getTimesLogged(): Int = 0
    override fun getSuggestionSynonym(): String = ""
    /**
     * fdcId widens from Int to Long without loss.
     */
    override fun getId(): Long = fdcId.toLong()
    /**
     * Returns a fixed 0 and does not derive anything from servingSizeUnit.
     */
    override fun getServingSizeUnits(): Int? = 0
    override fun getAmount(): Float = servingSize.toFloat()
    override fun getBrandNameData(): String? = brandName
    override fun getEAN(): String? = gtinUpc
    override fun getIngredientsData(): String? = ingredients

    // Float variant next to the Double property getter
    override fun getServingSize(): Float = servingSize.toFloat()

    /**
     * The write order here defines the parcel layout that the Parcel constructor depends on; flags
     * is not consulted.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(brandName)
        parcel.writeString(brandOwner)
        parcel.writeString(dataSource)
        parcel.writeString(dataType)
        parcel.writeString(description)
        parcel.writeInt(fdcId)
        parcel.writeString(foodCategory)
        parcel.writeString(gtinUpc)
        parcel.writeString(ingredients)
        parcel.writeString(lowercaseDescription)
        parcel.writeDouble(servingSize)
        parcel.writeString(servingSizeUnit)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion object CREATOR exposes it as the static CREATOR field that Android
     * looks up; newArray returns a null-filled array of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<USDAFood> {
        override fun createFromParcel(parcel: Parcel): USDAFood {
            return USDAFood(parcel)
        }

        override fun newArray(size: Int): Array<USDAFood?> {
            return arrayOfNulls(size)
        }
    }
}
