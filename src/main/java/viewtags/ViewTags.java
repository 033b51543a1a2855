package viewtags;

/**
 * View tag ids used for pooling containers.
 */
public abstract class ViewTags {
    /**
     * Fixed tag keys, each assigned once in the static block.
     */
    public static final int is_pooling_container_tag;
    public static final int pooling_container_listener_holder_tag;

    static {
        is_pooling_container_tag = 2131362553;

        pooling_container_listener_holder_tag = 2131362867;
    }
}
