/*
 * Converts between the country codes in R.array.countries and their display names in the default
 * locale, in both directions.
 */
package com.solmetor.util

import android.content.Context
import com.solmetor.R
import java.util.Locale

class LocaleUtil {

    fun getCountries(context: Context): ArrayList<String> {
        val countries = arrayListOf<String>()

        for (code in context.resources.getStringArray(R.array.countries)) {
            val countryName: String? = Locale("", code).getDisplayCountry()
            // Codes whose display name is blank are skipped, and the names are sorted
            // alphabetically before they are returned.
            if (countryName?.trim()!!.isNotEmpty()) {
                countries.add(countryName)
            }
        }

        countries.sort()
        return countries
    }

    fun getCountryCode(context: Context, countryName: String): String {
        val codes = arrayListOf<String>()
        for (code in context.resources.getStringArray(R.array.countries)) {
            codes.add(code)
        }

        val codesByName = hashMapOf<String, String>()

        for (code in codes) {
            codesByName[Locale("", code).getDisplayCountry()] = code
        }

        // An unknown name is returned unchanged. If two codes share a display name, the later code
        // in the array wins.
        return codesByName[countryName] ?: countryName
    }

    fun getCountryName(countryCode: String): String {
        // Only two-character input is treated as a code; anything else is passed through as is.
        return if (countryCode.length == 2) {
            Locale("", countryCode).displayCountry
        } else {
            countryCode
        } ?: ""
    }
}
