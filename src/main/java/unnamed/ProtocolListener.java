/*
 * Callbacks a caller invokes for each decoded item. Only onLength and isReady return values, which
 * lets the receiver answer back.
 */
package unnamed;

public interface ProtocolListener {
  public void onPair(int first, int second);

  public void onFlag(boolean flag);

  public long onLength(FrameHeader header);

  public void onCode(int code);

  public void onCount(int count);

  public boolean isReady();

  public void onFrame(FrameHeader header);

  public void onEnd(FrameHeader header);

  public void onReport(ProbeRequest request, ErrorReporter reporter);

  public void onHeader(HeaderInfo header);

  public void onPoint(int index, double x, double y);
}
