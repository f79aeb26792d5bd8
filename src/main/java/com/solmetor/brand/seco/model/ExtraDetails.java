package com.solmetor.brand.seco.model;

/**
 * Target type for the "ExtraDetails" object; nothing reads its fields.
 */
public class ExtraDetails {
}
