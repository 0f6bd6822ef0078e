/*
 * Calls the challenge gRPC service on a new stub per call, whose deadline starts at that call.
 * Challenges are returned as the protobuf messages themselves.
 */
package jp.co.obnoto.mangapark.data.repository

import jp.co.obnoto.mangapark.data.api.ApiClient
import proto.api.challenge.ChallengeListRequest
import proto.api.challenge.ChallengeServiceGrpc
import proto.api.challenge.ProtoChallenge
import proto.api.challenge.ReceiveIncentiveRequest

/** The reader's challenges and receiving their incentives. Blocking; failures throw StatusRuntimeException. */
class ChallengeRepository(private val apiClient: ApiClient) {
    private fun challenges() = ChallengeServiceGrpc.newBlockingStub(apiClient.channel)
        .withDeadlineAfter(ApiClient.DEADLINE_SECONDS, ApiClient.DEADLINE_UNIT)

    /**
     * Unwraps the challenge list from the answer, in the server's order.
     */
    fun list(): List<ProtoChallenge> = challenges().getChallengeList(ChallengeListRequest.getDefaultInstance()).challengesList

    /**
     * Returns only the challenge carried in the answer to the claim.
     */
    fun receiveIncentive(challengeId: Int): ProtoChallenge =
        challenges().receiveChallengeIncentive(ReceiveIncentiveRequest.newBuilder().setChallengeId(challengeId).build()).challenge
}
