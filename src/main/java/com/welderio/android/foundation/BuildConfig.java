package com.welderio.android.foundation;

/**
 * Stamp 常量类，在构建期生成。
 *
 * <p>该类仅暴露构建产物的版本信息与构建元数据。
 *
 * <p>字段语义：
 * <ul>
 *   <li>{@link #VERSION_CODE}：整数版本号；</li>
 *   <li>{@link #VERSION_NAME}：发布用版本号（{@code MAJOR.MINOR.PATCH}）；</li>
 *   <li>{@link #BUILD_TYPE}：构建变体；</li>
 *   <li>{@link #APPLICATION_ID}：应用包标识；</li>
 *   <li>{@link #GIT_COMMIT}：7 位短 Git commit hash，用于定位构建来源；</li>
 *   <li>{@link #DEBUG}：是否为调试构建。</li>
 * </ul>
 */
public final class BuildConfig {
    /** 整数版本号。 */
    public static final int VERSION_CODE = 6;
    /** 发布用版本号。 */
    public static final String VERSION_NAME = "1.0.2";
    /** 构建变体。 */
    public static final String BUILD_TYPE = "release";
    /** 应用包标识。 */
    public static final String APPLICATION_ID = "com.welderio.android.foundation";
    /** 7 位短 Git commit hash，用于定位构建来源。 */
    public static final String GIT_COMMIT = "042c68a";
    /** 是否为调试构建。 */
    public static final boolean DEBUG = false;
}
