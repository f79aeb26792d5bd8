package com.solmetor.brand.seco.model;

/**
 * Target type for an "Image_list" entry; nothing reads its fields.
 */
public class ImageList {
}
