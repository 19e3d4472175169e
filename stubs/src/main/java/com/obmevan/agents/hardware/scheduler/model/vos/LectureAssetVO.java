/* Stand-in for the capture agent's lecture asset record; only its class name is used (the real host is not available here). */
package com.obmevan.agents.hardware.scheduler.model.vos;

public class LectureAssetVO {
}
