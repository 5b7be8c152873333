// Replaces GalleryPick's IHandlerCallBack: told when the picker opens, what was picked, and when it ends.
package com.yancy.gallerypick.inter;

import java.util.List;

public interface IHandlerCallBack {
    void onStart();

    /** The chosen image files' paths. */
    void onSuccess(List<String> photoList);

    void onCancel();

    /** The picker closed (after onSuccess, onCancel or onError). */
    void onFinish();

    /** The picture could not be taken (no camera app). */
    void onError();
}
