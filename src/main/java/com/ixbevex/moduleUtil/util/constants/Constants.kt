package com.ixbevex.moduleUtil.util.constants

/**
 * Compile-time constants, so any branch on them is fixed when the code is built.
 */
const val IS_MASTER = false
const val DEV = false // 개발모드 설정값
