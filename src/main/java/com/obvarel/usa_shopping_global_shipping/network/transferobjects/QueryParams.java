/*
 * Shared base type that lets any query parameter object be parcelled or serialized.
 */
package com.obvarel.usa_shopping_global_shipping.network.transferobjects;

import android.os.Parcelable;

import java.io.Serializable;

public abstract class QueryParams implements Parcelable, Serializable {
}
