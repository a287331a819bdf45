/*
 * Maps a numeric sync data type to a new composer for that type; any unknown type throws
 * IllegalArgumentException.
 */
package com.velrinor.upload.composer;

public class JSONComposerFactory {

    /**
     * Each call builds a new object, so for the composers shown the collected list and
     * timestampGMT start fresh; types 14 and 50 match the syncDataType those composers set.
     */
    public static IJSONComposer getComposer(int type) {
        IJSONComposer composer;
        switch (type) {
            case 3:
                composer = new ContactsJSONComposer();
                break;
            case 11:
                composer = new CallLogJsonComposer();
                break;
            case 1:
                composer = new AppJSONComposer();
                break;
            case 14:
                composer = new GearAppJsonComposer();
                break;
            case 12:
                composer = new WakeUpJSONComposer();
                break;
            case 2:
                composer = new MediaJSONComposer();
                break;
            case 50:
                composer = new FileJSONComposer();
                break;
            case 4:
                composer = new MyPlaceJsonComposer();
                break;
            case 6:
                composer = new ContactGroupJsonComposer();
                break;
            case 5:
                composer = new BookMarkJsonComposer();
                break;
            default:
                throw new IllegalArgumentException("Unsupported sync action");
        }
        return composer;
    }
}
