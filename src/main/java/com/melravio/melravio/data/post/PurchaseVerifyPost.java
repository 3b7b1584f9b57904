/*
 * Models the body of a purchase verification request for Gson. It pairs an in-app billing Purchase
 * receipt and its signature with a service tag, a nested PurchaseInfoPost, a product id and a
 * package name, each set and read through its own accessor pair.
 */
package com.melravio.melravio.data.post;

import com.melravio.melravio.inappbilling.Purchase;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PurchaseVerifyPost {

    @Expose
    @SerializedName("purchase_receipt")
    private Purchase purchaseReceipt;

    @Expose
    @SerializedName("purchase_signature")
    private String purchaseSignature;

    @Expose
    @SerializedName("service")
    private String service="android";

    @Expose
    @SerializedName("purchase_info")
    private PurchaseInfoPost purchaseInfoPost;

    @SerializedName("product_id")
    private String product_id;

    @SerializedName("package_name")
    private String package_name;

    public Purchase getPurchaseReceipt() {
        return purchaseReceipt;
    }

    public void setPurchaseReceipt(Purchase purchaseReceipt) {
        this.purchaseReceipt = purchaseReceipt;
    }

    public String getPurchaseSignature() {
        return purchaseSignature;
    }

    public void setPurchaseSignature(String purchaseSignature) {
        this.purchaseSignature = purchaseSignature;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public PurchaseInfoPost getPurchaseInfoPost() {
        return purchaseInfoPost;
    }

    public void setPurchaseInfoPost(PurchaseInfoPost purchaseInfoPost) {
        this.purchaseInfoPost = purchaseInfoPost;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }
}
