package com.solmetor.brand.seco.model;

/**
 * Target type for a call whose body is empty; it has no fields to fill.
 */
public class UserVerificationResponse {

    // The response has an empty body.
}
