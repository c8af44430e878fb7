package expo.modules.audioroute;

public final class R {
  private R() {}
}
