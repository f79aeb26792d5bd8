package com.solmetor.util

import android.content.Context
import com.solmetor.R
import java.util.Locale

class LocaleUtil {

    fun getCountries(context: Context): ArrayList<String> {
        val countries = arrayListOf<String>()

        for (locale in context.resources.getStringArray(R.array.countries)) {
            val countryCode: String? = Locale("", locale).getDisplayCountry()
            // Codes the locale cannot name yield blank names and are skipped.
            if (countryCode?.trim()!!.isNotEmpty()) {
                countries.add(countryCode)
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

        var countryCode = hashMapOf<String, String>()

        for (locale in codes) {
            var l = Locale("", locale)
            // Keys are names in the current default locale, so a name taken from getCountries maps
            // back to its code.
            countryCode[l.getDisplayCountry()] = locale
        }

        // An unknown name is returned unchanged, so the result may not be a code.
        return countryCode[countryName] ?: countryName
    }

    fun getCountryName(countryCode: String): String {
        // Only two-letter input is treated as a country code; anything else passes through as is.
        return if (countryCode.length == 2) {
            Locale("", countryCode).displayCountry
        } else {
            countryCode
        } ?: ""
    }
}
