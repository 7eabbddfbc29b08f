package com.brirera.shincolle.client.model;

import com.brirera.shincolle.entity.IShipEmotion;

/**
 * IModelEmotion is interface for model that can show action/expression/equipment
 *
 */
public interface IModelEmotion
{
	
	/**
	 * show equiptment
	 */
	void showEquip(IShipEmotion shipIn);
	
	void setFace(int i);
	
	void syncRotationGlowPart();

	/** Dead pose. */
	void applyDeadPose(float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, IShipEmotion entity);

	/** Normal pose. */
	void applyNormalPose(float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, IShipEmotion entity);

	/**
	 * Indexed float fields; the count gives how many indices setField and getField work with.
	 */
	int getFieldCount();

	void setField(int index, float value);

	float getField(int index);

}
