/*
 * Declares the API type that NetworkModule.provideApi builds and MainActivity keeps.
 */
package api

interface MobileApi
