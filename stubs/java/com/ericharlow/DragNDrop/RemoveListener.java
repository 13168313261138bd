// Stand-in for Eric Harlow's drag-and-drop list sample: told when a row is dragged out of the list.
package com.ericharlow.DragNDrop;

public interface RemoveListener {
    void onRemove(int which);
}
