// Stand-in for the host framework that loads this plug-in; written from the plug-in's calls alone.
package matrix.mobile.utils

fun String.addPostfix(postfix: String): String = if (endsWith(postfix)) this else this + postfix
