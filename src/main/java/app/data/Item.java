/*
 * Plain data for an item: name, price, owned count and description.
 */
package app.data;

/**
 * アイテムデータ
 */
public final class Item extends ImageRef {

    public String name;

    public int price;
    /** 所持数 */
    public int count;
    public String description;
}
