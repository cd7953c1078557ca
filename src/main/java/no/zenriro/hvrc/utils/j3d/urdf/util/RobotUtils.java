package no.zenriro.hvrc.utils.j3d.urdf.util;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.utils.j3d.urdf.robot.URDFOriginElement;
import no.zenriro.hvrc.utils.j3d.urdf.robot.joint.URDFJointElement;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Vector3d;

public class RobotUtils
{

	/**
	 * Sets the TransformGroup registered for the given URDF joint. Handles
	 * joints of type continuous, prismatic and revolute.
	 * 
	 * @param urdfJoint
	 *            the joint to set
	 * @param name2TG
	 *            joint name to TransformGroup lookup
	 * @param jointvalue
	 *            rotation angle [rad] or translation distance
	 */
	public static void setJointValue(URDFJointElement urdfJoint, Hashtable<String, Node> name2TG, double jointvalue)
	{
		// A null joint or lookup leaves every TransformGroup untouched.
		if (urdfJoint == null || name2TG == null) return;

		// Only deal with continuous, prismatic and revolute joints. Ignore fixed, floating and planar!
		if (!(urdfJoint.type.equalsIgnoreCase("continuous") || urdfJoint.type.equalsIgnoreCase("revolute") || urdfJoint.type.equalsIgnoreCase("prismatic")))
		{
			Logger.getLogger(RobotUtils.class.getName()).log(Level.WARNING,"Unsupported joint type: " + urdfJoint.type);
			return;
		}
		// A joint name with no registered group changes nothing and logs nothing.
		TransformGroup tg = (TransformGroup) name2TG.get(urdfJoint.name);

		if (tg != null)
		{
			// setting origin offset relative to parent link
			Transform3D origin = new Transform3D();
			if (urdfJoint.originElement != null)
				origin = originElementToTransform(urdfJoint.originElement);

			// setting limit for continuous and prismatic and revolute joints
			double lower = 0, upper = 0;
			if (urdfJoint.type.equalsIgnoreCase("continuous"))
			{
				lower = -Math.PI;
				upper = +Math.PI;
			} else if (urdfJoint.limitElement != null)
			{
				lower = urdfJoint.limitElement.lower;
				upper = urdfJoint.limitElement.upper;
			}

			// setting axis (default is [1 0 0])
			Vector3d axis = new Vector3d(1, 0, 0);
			if (urdfJoint.axis != null)
				axis.set(urdfJoint.axis[0], urdfJoint.axis[1], urdfJoint.axis[2]);

			// set joint rotation/translation
			Transform3D tmprotmat = new Transform3D();
			// The motion is built alone and then premultiplied by the origin (origin*motion). The
			// axis is therefore read in the joint frame after the origin offset.
			if (urdfJoint.type.equalsIgnoreCase("prismatic"))
			{
				// For a prismatic joint the offset is the axis scaled by the value. For example,
				// axis (0,0,1) and value 0.25 give (0,0,0.25).
				axis.scale(jointvalue);
				tmprotmat.setTranslation(axis);
			}
			else
			{
				// continuous and revolute joints
				tmprotmat.setRotation(new AxisAngle4d(axis, jointvalue));
			}
			// the transform for this joint is origin*tmprotmat
			tmprotmat.mul(origin, tmprotmat);
			// The whole transform is replaced, so each call sets an absolute joint value instead
			// of adding to the last one.
			tg.setTransform(tmprotmat);

		}

	}

	/**
	 * The origin must not be null. A missing rpy or xyz leaves that part at identity.
	 */
	public static Transform3D originElementToTransform(URDFOriginElement origin)
	{
		Transform3D trn = new Transform3D();
		// setting rotation
		if (origin.rpy != null)
			trn.setEuler(new Vector3d(origin.rpy[0], origin.rpy[1], origin.rpy[2]));
		// setting translation
		if (origin.xyz != null)
			trn.setTranslation(new Vector3d(origin.xyz[0], origin.xyz[1],
					origin.xyz[2]));
		// setEuler resets the translation to zero, so the translation has to be set after the
		// rotation.
		return trn;
	}

	/**
	 * Builds a rotation matrix from heading, pitch and bank angles.
	 * 
	 * @param h
	 *            heading [rad]
	 * @param p
	 *            pitch [rad]
	 * @param b
	 *            bank [rad]
	 * @return the rotation matrix
	 */
	private static Matrix3d yawPitchRollToMatrix(double h, double p, double b)
	{
		// This gives M = Rz(h)*Ry(p)*Rx(b). With h = p = b = 0, M is the identity.
		double sb, cb, sp, cp, sh, ch;

		sb = Math.sin(b);
		cb = Math.cos(b);
		sp = Math.sin(p);
		cp = Math.cos(p);
		sh = Math.sin(h);
		ch = Math.cos(h);

		Matrix3d M = new Matrix3d();

		M.m00 = cp * ch;
		M.m01 = sb * sp * ch - cb * sh;
		M.m02 = cb * sp * ch + sb * sh;
		M.m10 = cp * sh;
		M.m11 = sb * sp * sh + cb * ch;
		M.m12 = cb * sp * sh - sb * ch;

		M.m20 = -sp;
		M.m21 = sb * cp;
		M.m22 = cb * cp;

		return M;
	}

}
