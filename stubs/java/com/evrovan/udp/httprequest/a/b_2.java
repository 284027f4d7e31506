// Stand-in for the push SDK's HTTP request callback (obfuscated com.evrovan.udp.httprequest.a.b_2), which no registry
// serves: the answer to a request, its HTTP status and message.
package com.evrovan.udp.httprequest.a;

public interface b_2 {

    void a(int responseCode, String responseMessage);
}
