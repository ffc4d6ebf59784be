/*
 * Listener for progress as an index out of a count, completion, failure with a message text, and
 * isNew.
 */
package com.zalvania.sdk.connection;

public interface UpdateProgressCallback
{
    public abstract void progress(int index, int count);
    
    public abstract void onSuccess();
    
    public abstract void onError(String error);

    public void isNew();
}
