// Stand-in for the obfuscated Kotlin runtime type that every functions.Thunk also is (not served
// here); compiled with -Xallow-kotlin-package.
package kotlin.jvm.internal

interface j_2
