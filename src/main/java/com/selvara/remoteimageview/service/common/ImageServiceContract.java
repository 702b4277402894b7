package com.selvara.remoteimageview.service.common;

/**
 * Contract for Image services
 * 
 */
public abstract class ImageServiceContract extends ServiceContract {

}
