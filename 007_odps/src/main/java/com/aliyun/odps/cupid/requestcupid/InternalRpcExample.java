/*
 * Sends a hello-world request over the internal RPC channel and returns the reply text. The
 * request is wrapped in a parameter envelope, serialized to protobuf bytes and Base64-encoded for
 * a synchronous call. The reply string is Base64-decoded and parsed back into a response envelope.
 */
package com.aliyun.odps.cupid.requestcupid;

import alsario.odps.cupid.protocol.CupidInternalGetInformationProto;

import com.aliyun.odps.cupid.internal.rpc.InternalRpcImplUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class InternalRpcExample {
    private static Logger logger = Logger.getLogger(InternalRpcExample.class);

    public static String helloWorld(String who) throws Exception {
        long startTime = System.currentTimeMillis();

        CupidInternalGetInformationProto.HelloWorldRequest.Builder subRequest =
                CupidInternalGetInformationProto.HelloWorldRequest.newBuilder();
        subRequest.setWho(who);

        CupidInternalGetInformationProto.InternalGetInformationRequestParam.Builder requestParam =
                CupidInternalGetInformationProto.InternalGetInformationRequestParam.newBuilder();
        requestParam.setHelloWorldRequest(subRequest);
        // The channel carries strings, so the protobuf bytes travel as Base64 text; the shared RPC
        // instance is fetched, or created, on every call.
        String responseProtoBufStr = InternalRpcImplUtil.getOrCreateInternalRpc().syncCall(
                Base64.encodeBase64String(requestParam.build().toByteArray()));

        CupidInternalGetInformationProto.InternalGetInformationResponseParam responseParam =
                CupidInternalGetInformationProto.InternalGetInformationResponseParam.parseFrom(Base64.decodeBase64(responseProtoBufStr));

        long endTime = System.currentTimeMillis();
        // Logging comes before the presence check, so replies lacking the hello-world part are
        // still recorded with their timing.
        logger.info(String.format("[InternalRpc] helloWorld call, TimeCostInMs: %s, responseProtoBufStr: %s",
                endTime - startTime, responseProtoBufStr));

        // Parsing succeeds even when the envelope holds no hello-world part, so its absence is
        // turned into an exception here.
        if (!responseParam.hasHelloWorldResponse()) {
            throw new Exception("helloWorld return value does not have HelloWorldResponse");
        }

        return responseParam.getHelloWorldResponse().getResponseStr();
    }
}
