/*
 * Holds one product's ID, name and unit amount, all as strings. The ID and name are fixed at
 * construction, and only the amount can change later.
 */
package jp.co.evbelio.wol.purchase;

/**
 * 購入商品情報を格納するヘルパークラス
 */
public class PurchaseItem {

    private String mProductId;
    private String mProductName;
    private String mAmount;

    /**
     * コンストラクタ
     *
     * @param productId 商品ID
     * @param productName 商品名
     * @param amount 商品単価
     */
    public PurchaseItem(String productId, String productName, String amount) {
        mProductId = productId;
        mProductName = productName;
        mAmount = amount;
    }

    /**
     * 商品IDを返却する
     *
     * @return 商品ID
     */
    public String getProductId() {
        return mProductId;
    }

    /**
     * 商品名を返却する
     *
     * @return 商品名
     */
    public String getProductName() {
        return mProductName;
    }

    /**
     * 商品単価を返却する
     *
     * @return 商品単価
     */
    public String getAmount() {
        return mAmount;
    }

    /**
     * 商品単価をセットする
     *
     * @param amount 商品単価
     */
    public void setAmount(String amount) {
        // A null amount is ignored, so setAmount never clears the value, though the constructor
        // may still store null.
        if (amount != null) {
            mAmount = amount;
        }
    }

}
