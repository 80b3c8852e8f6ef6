package unnamed;

/** 启动时预先登记为全局变量 (初值 0) 的名字; 其余全局变量由 .sc 文件声明. */
public class Names {
    /**
     * Empty: no name is pre-registered, so every global comes from a script declaration or
     * getOrCreateVariable.
     */
    public static String[] names = {};
}
