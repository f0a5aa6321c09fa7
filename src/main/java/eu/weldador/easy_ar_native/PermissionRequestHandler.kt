/*
 * Contract for requesting a permission and reporting its outcome by request code.
 */
package eu.weldador.easy_ar_native

interface PermissionRequestHandler {
    fun requestPermission(permission: String, requestCode: Int)
    fun onRequestSuccess(requestCode: Int)
    fun onRequestFailure(requestCode: Int)
}
