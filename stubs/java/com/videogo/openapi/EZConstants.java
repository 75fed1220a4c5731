/* Stand-in for the camera cloud SDK's constants (com.videogo): the enums the app passes to it. */
package com.videogo.openapi;

public class EZConstants {
    public enum EZVideoLevel {
        VIDEO_LEVEL_FLUNET, VIDEO_LEVEL_BALANCED, VIDEO_LEVEL_HD;

        public int getVideoLevel() {
            return ordinal();
        }
    }

    public enum EZPTZCommand { EZPTZCommandLeft, EZPTZCommandRight, EZPTZCommandUp, EZPTZCommandDown, EZPTZCommandZoomIn, EZPTZCommandZoomOut }

    public enum EZPTZAction { EZPTZActionSTART, EZPTZActionSTOP }

    public enum EZPTZDisplayCommand { EZPTZDisplayCommandFlip }

    public enum EZTalkbackCapability { EZTalkbackNoSupport, EZTalkbackFullDuplex, EZTalkbackHalfDuplex }

    public enum EZDefenceStatus { EZDefence_IPC_CLOSE, EZDefence_IPC_OPEN }
}
