package analytics.events

/**
 * Event types of the analytics events EndpointAnalytics sends. Each is sent as the payload's
 * "type" and as the "type" query parameter of the upload.
 */
object EventNames {
    const val amazonLinkEvent = "amazonLink"
    const val brdInputEvent = "brdInput"
    const val codesClearedEvent = "codesCleared"
    const val connectionMadeEvent = "connectionMade"
    const val feedbackEvent = "feedback"
    const val freezeFrameEvent = "freezeFrame"
    const val healthCheckEvent = "healthCheck"
    const val milStatusEvent = "milStatus"
    const val piiAutoRequestEvent = "piiAutoRequest"
    const val repairReportEvent = "repairReport"
    const val scanFinishedEvent = "scanFinished"
    const val signupButtonEvent = "signupButton"
    const val signupShownEvent = "signupShown"
    const val smogCheckEvent = "smogCheck"
    const val videoTappedEvent = "videoTapped"
}
