/*
 * Models one food from a search result, with serving data and seven sugar-type amounts, filled by
 * Gson and usable through the FoodSuggestion and BrandNameProvider interfaces. It moves between
 * Android components as a Parcelable. writeToParcel writes all fourteen fields in declaration
 * order, and the Parcel constructor, reached through CREATOR, reads them back in that same order.
 * Serving size and serving unit are the only mutable fields. They change through their setters and
 * are reported by the suggestion getters.
 */
package com.prirovo.pressdemo.FoodSearchAPI.SearchResult

import android.os.Parcel
import android.os.Parcelable
import app.database.BrandNameProvider
import app.database.FoodSuggestion
import com.google.gson.annotations.Expose

data class FMFood(

    @Expose
    val fid: Int,
    @Expose
    val fgid: Int,
    @Expose
    val display: Int,
    @Expose
    val label: String?,
    @Expose
    val sub_label: String?,
    @Expose
    var serving: Int,
    @Expose
    var serving_si: Int,
    @Expose
    val excess_fructose: Float,
    @Expose
    val lactose: Float,
    @Expose
    val sorbitol: Float,
    @Expose
    val mannitol: Float,
    @Expose
    val inulin: Float,
    @Expose
    val fos: Float,
    @Expose
    val gos: Float

) : FoodSuggestion, Parcelable, BrandNameProvider
{
    // Each read must match writeToParcel in order and type; swapping two reads of the same type
    // would silently swap the field values instead of failing.
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readFloat()
    ) {
    }

    // Builds a new map on each call, with one lowercase key per amount; the key "fructose" holds
    // excess_fructose.
    fun getFodmapContents(): HashMap<String, Float> {
        return hashMapOf<String, Float>(
            "fructose" to excess_fructose,
            "lactose" to lactose,
            "sorbitol" to sorbitol,
            "mannitol" to mannitol,
            "inulin" to inulin,
            "fos" to fos,
            "gos" to gos,
        )
    }//getFodmapContents

    // The labels may be null; writeString accepts null and readString returns it, so a null label
    // round-trips as null.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(fid)
        parcel.writeInt(fgid)
        parcel.writeInt(display)
        parcel.writeString(label)
        parcel.writeString(sub_label)
        parcel.writeInt(serving)
        parcel.writeInt(serving_si)
        parcel.writeFloat(excess_fructose)
        parcel.writeFloat(lactose)
        parcel.writeFloat(sorbitol)
        parcel.writeFloat(mannitol)
        parcel.writeFloat(inulin)
        parcel.writeFloat(fos)
        parcel.writeFloat(gos)
    }

    // Zero means no file descriptors are written into the parcel.
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FMFood> {
        override fun createFromParcel(parcel: Parcel): FMFood {
            return FMFood(parcel)
        }

        /**
         * Returns an array of the requested size filled with nulls.
         */
        override fun newArray(size: Int): Array<FMFood?> {
            return arrayOfNulls(size)
        }
    }

    override fun getAmount(): Float = serving.toFloat()
    override fun getBrandNameData(): String = ""
    override fun getId(): Long = fid.toLong()
    // Every instance reports itself as a meal, whatever its fields hold.
    override fun getIsMeal(): Boolean = true
    override fun getSuggestionLabel(): String? = label
    override fun getSuggestionSubLabel(): String? = sub_label
    override fun getSuggestionSynonym(): String = ""
    override fun getTimesLogged(): Int = 0

    // The EAN is fid written as text; for example, fid 42 gives "42".
    override fun getEAN(): String {
        return fid.toString()
    }

    override fun getServingSize(): Float {
        return serving.toFloat()
    }

    // The interface declares a nullable type, but this override never returns null.
    override fun getServingSizeUnits(): Int? {
        return serving_si
    }

    // getAmount and getServingSize both read this field, so both change with it.
    fun setServingSize(serving: Int) {
        this.serving = serving
    }

    fun setServingUnit(serving_si: Int) {
        this.serving_si = serving_si
    }

    override fun getIngredientsData(): String {
        return ""
    }
}
