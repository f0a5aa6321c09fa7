/*
 * Builds a FileService from the given Retrofit once, during construction, and exposes it through a
 * property only this class can set.
 */
package eu.weldador.filemanager

import retrofit2.Retrofit

class FileServiceFactory(retrofit: Retrofit) {

    lateinit var fileDownloaderServiceInstance: FileService
        private set

    init {
        this.initFileDownloaderService(retrofit)
    }

    private fun initFileDownloaderService(retrofit: Retrofit) {
        fileDownloaderServiceInstance = retrofit.create(FileService::class.java)
    }
}
