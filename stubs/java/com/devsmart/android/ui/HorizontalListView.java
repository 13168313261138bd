// Stand-in for DevSmart's HorizontalListView widget: the app only declares a field of this type
// (AFStream.hlv) and never uses it.
package com.devsmart.android.ui;

/**
 * An empty class here, unlike the library widget, which is an AdapterView that lays its items out
 * horizontally.
 */
public class HorizontalListView {
}
