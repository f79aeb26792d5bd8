package com.solmetor.product

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.solmetor.brand.seco.model.CreateNewProductResponse
import com.solmetor.network.ApiHandler
import com.solmetor.network.CreateNewProductRequest
import com.solmetor.network.EditProductRequest
import io.reactivex.Observable
import retrofit2.Response

/**
 * Creates an own ("idem") product with the form, photo and upload of EditProductActivity; the
 * caller gets the new product's uuid and name as product_id and product_name.
 */
class CreateNewProductActivity : EditProductActivity() {

    companion object {
        /**
         * What the Boolean asks for isn't in the tree; every caller passes false.
         */
        fun createLaunchIntent(context: Context, @Suppress("UNUSED_PARAMETER") syncWithTag: Boolean): Intent =
            Intent(context, CreateNewProductActivity::class.java)
    }

    private var createdProduct: CreateNewProductResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A new product has no uuid yet
        intent.putExtra(PRODUCT_UUID_KEY, "")
        // Must come before super.onCreate, so the empty uuid is in the intent when the parent sets
        // itself up.
        super.onCreate(savedInstanceState)
    }

    /**
     * Creates instead of editing, and productUuid goes unused. body() is null on an unsuccessful
     * response, which leaves createdProduct null.
     */
    override fun saveProduct(token: String, productUuid: String, request: EditProductRequest): Observable<out Response<*>> =
        ApiHandler.service.createNewProduct(
            token,
            CreateNewProductRequest(request.image, request.name, request.number, request.details, request.optional_information)
        ).doOnNext { createdProduct = it.body() }

    /**
     * Both extras are null when the create call gave no body.
     */
    override fun putResultExtras(returnIntent: Intent) {
        returnIntent.putExtra("product_id", createdProduct?.uuid)
        returnIntent.putExtra("product_name", createdProduct?.name)
    }
}
