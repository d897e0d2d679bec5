/*
 * Keeps the service it was built with and calls its answer method only when run, on whichever
 * thread runs it.
 */
package za.co.selvevo.connect.ghana.voip;

/**
 * Command 104: answers the current call.
 */
class AnswerCallTask implements Runnable {
    private final PhoneService service;

    AnswerCallTask(PhoneService service) { this.service = service; }

    @Override
    public void run() { service.answer(); }
}
