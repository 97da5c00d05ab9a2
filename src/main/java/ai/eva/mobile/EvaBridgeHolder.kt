package ai.eva.mobile

/**
 * 前台 [MainActivity] 在 onCreate 里把它创建的 EvaBridge 实例登记到这里，
 * 本进程内的其它组件通过这个单例拿到同一个 bridge。
 */
object EvaBridgeHolder {
    @Volatile
    var bridge: EvaBridge? = null
}
