package com.melravio.melravio.data.post;

/**
 * Which tour a purchase is for, sent as "purchase_info" inside PurchaseVerifyPost. Nothing builds
 * one yet, so it carries no fields.
 */
public class PurchaseInfoPost {
}
