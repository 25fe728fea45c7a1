package expo.modules.offlineperson;

/** Resource ids used by the module. */
public final class ModuleResources {
  private ModuleResources() {}

  public static final class xml {
    private xml() {}

    /**
     * The field is not final, so callers read it at run time instead of inlining a constant.
     */
    public static int photosetu_share_paths = 0x7f130007;
  }
}
