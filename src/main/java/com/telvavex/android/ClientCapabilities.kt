package com.telvavex.android

/** The capabilities this client declares to the service. */
object ClientCapabilities {
    const val DECLARE_MULTI_GATEWAY = true

    const val MULTI_GATEWAY = "multi_gateway_v1"

    /** The declared capabilities and supported gateway codes; both empty
     *  when multi-gateway support is not declared. */
    fun declared(
        declareMultiGateway: Boolean = DECLARE_MULTI_GATEWAY,
        gateways: List<ApprovedGateway> = ApprovedGateways.all,
    ): Declaration =
        if (declareMultiGateway) {
            // Gateway codes keep the order of the given list.
            Declaration(listOf(MULTI_GATEWAY), gateways.map { it.code })
        } else {
            // Declaring nothing also drops the gateway codes, so no multi-gateway support is
            // advertised.
            Declaration(emptyList(), emptyList())
        }

    data class Declaration(
        val capabilities: List<String>,
        val supportedGateways: List<String>,
    )
}
