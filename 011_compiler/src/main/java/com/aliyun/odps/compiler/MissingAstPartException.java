package com.aliyun.odps.compiler;

/**
 * 不完整的AST异常
 */
class MissingAstPartException extends RuntimeException {

}
