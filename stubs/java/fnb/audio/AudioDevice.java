/*
 * Stand-in (stubs/) for the IAX library's audio input and output, which does not run here. The
 * stand-in calls carry no audio, so it holds nothing.
 */
package fnb.audio;

public class AudioDevice {
}
