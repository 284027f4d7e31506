// Stand-in for the AVOS Cloud IM SDK (com.avos.avoscloud), which no registry serves: computes a signature off the main thread and receives it on the main thread.
package com.avos.avoscloud;

public interface SignatureCallback {

    void onSignatureReady(Signature signature, AVException exception);

    Signature computeSignature();
}
