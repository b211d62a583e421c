/*
 * Declares no members; MainActivity obtains an instance from NetworkModule.provideSbpService.
 */
package ru.lifemart.android.network.service

interface SbpService
