package za.co.selvevo.connect.ghana.voip;

/**
 * The VoIP stacks PhoneService can place calls through.
 */
enum Protocol {
    IAX2, ANDROID_SIP, PJSIP
}
