package com.solmetor.brand.seco.model;

/**
 * Target type for the register call; the app reads none of its fields.
 */
public class CreateUserResponse {
}
