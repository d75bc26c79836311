/*
 * Represents one project user on the service and manages the roles that user holds. The user's ID,
 * display name and comment live in a UserModel, and load() replaces that model with the server's
 * copy fetched by GET on the user's path. The path is the project path, then "users", then the ID.
 * Every role change is a read-modify-write: loadRoles fetches the whole role list, the calling
 * method edits that list in memory, and saveRoles PUTs the complete list back, so the server ends
 * up with exactly the list that was sent.
 */
package com.aliyun.openservices.odps.authorization;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.HttpMethod;
import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.ProjectEntity;
import com.aliyun.openservices.odps.authorization.internal.AuthResultParsers;
import com.aliyun.openservices.odps.authorization.internal.RoleList;
import com.aliyun.openservices.odps.authorization.internal.RoleModel;
import com.aliyun.openservices.odps.authorization.internal.UserModel;
import com.aliyun.openservices.odps.common.comm.ResponseMessage;
import com.aliyun.openservices.odps.common.utils.CodingUtils;
import com.aliyun.openservices.odps.common.utils.PathBuilder;
import com.aliyun.openservices.odps.internal.ODPSExceptionFactory;
import com.aliyun.openservices.odps.internal.ODPSUtils;
import com.aliyun.openservices.odps.internal.ObjectMarshaller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class User extends ProjectEntity {
	/**
	 * Backing state; load() replaces it wholesale, so after a load the ID used by getUriPath is
	 * the one parsed from the server's response.
	 */
	private UserModel model;

	public User(Project project, String id) {
		super(project);
		model = new UserModel();
		CodingUtils.assertParameterNotNull(id, "id");
		model.id = id;
	}

	public String getDisplayName() {
		return model.displayName;
	}

	public String getComment() {
		return model.comment;
	}

	public void setDisplayName(String displayName) {
		model.displayName = displayName;
	}

	public void setComment(String comment) {
		model.comment = comment;
	}

	public String getId() {
		return model.id;
	}

	/**
	 * Overwrites any display name or comment set locally with the server's values; the setters
	 * never send anything to the server.
	 */
	public void load() throws ODPSException, ClientException {
		UserModel model = (UserModel) getProject().getConnection().request(
				getUriPath(), HttpMethod.GET, null, null, null, 0,
				AuthResultParsers.getUserParser());
		this.model = model;
	}

	/**
	 * Returns a new list of role names in the order the server listed them, or an empty list when
	 * the user has none.
	 */
	public List<String> listRoles() throws ODPSException,
			ClientException {
		RoleList roleList = loadRoles();
		if (roleList.roles != null) {
			List<String> roles = new ArrayList<String>(roleList.roles.size());
			for (RoleModel r : roleList.roles) {
				roles.add(r.name);
			}
			return roles;
		} else {
			return new ArrayList<String>();
		}
	}

	public void addRole(String roleName) throws ODPSException,
			ClientException {
		CodingUtils.assertParameterNotNull(roleName, "roleName");
		RoleList roleList = loadRoles();
		// The lookup ignores case: with "Admin" already present, addRole("admin") sends no request
		// at all.
		if (getRoleInList(roleList, roleName) == null) {
			RoleModel r = new RoleModel();
			r.name = roleName;
			roleList.roles.add(r);
			saveRoles(roleList);
		}
	}

	public void addRoles(Iterable<String> roleNames)
			throws ODPSException, ClientException {
		CodingUtils.assertParameterNotNull(roleNames, "roleNames");
		RoleList roleList = loadRoles();
		// names of the roles the user already has
		HashSet<String> roleSet = new HashSet<String>();
		// Names here are stored exactly as the server returned them.
		for (RoleModel r : roleList.roles) {
			roleSet.add(r.name);
		}
		// dirty stays false when every requested name is already present, so no PUT is sent.
		boolean dirty = false;
		for (String roleName : roleNames) {
			if (!roleSet.contains(roleName)) {
				RoleModel r = new RoleModel();
				r.name = roleName;
				roleList.roles.add(r);
				dirty = true;
			}
		}
		if (dirty) {
			saveRoles(roleList);
		}
	}

	public void deleteRole(String roleName) throws ODPSException,
			ClientException {
		CodingUtils.assertParameterNotNull(roleName, "roleName");
		RoleList roleList = loadRoles();
		RoleModel r = getRoleInList(roleList, roleName);
		if (r != null) {
			roleList.roles.remove(r);
			saveRoles(roleList);
		} else {
			// A missing role is an error here, whereas deleteRoles silently skips names it cannot
			// find.
			throw ODPSExceptionFactory.create("角色" + roleName + "不存在", null);
		}
	}

	public void deleteRoles(Iterable<String> roleNames)
			throws ODPSException, ClientException {
		CodingUtils.assertParameterNotNull(roleNames, "roleNames");
		RoleList roleList = loadRoles();
		// Keys are lowercased, as in getRoleInList, so "ADMIN" in the input removes a stored
		// "admin".
		Map<String, RoleModel> roleMap = new HashMap<String, RoleModel>(roleList.roles.size());
		for (RoleModel r : roleList.roles) {
			roleMap.put(r.name.toLowerCase(), r);
		}
		boolean dirty = false;
		for (String roleName : roleNames) {
			RoleModel r = roleMap.get(roleName.toLowerCase());
			if (r != null) {
				roleList.roles.remove(r);
				dirty = true;
			}
		}
		if (dirty) {
			saveRoles(roleList);
		}
	}

	/**
	 * Scans the list in order comparing lowercased names and returns the first match, or null when
	 * none matches.
	 */
	private RoleModel getRoleInList(RoleList roleList, String roleName) {
		for (RoleModel r : roleList.roles) {
			if (roleName.toLowerCase().equals(r.name.toLowerCase())) {
				return r;
			}
		}
		return null;
	}

	private RoleList loadRoles() throws ClientException, ODPSException {
		Map<String, String> parameters = new HashMap<String, String>();
		// The valueless "roles" key makes the GET return the user's role list, which is parsed as
		// a RoleList, instead of the user record.
		parameters.put("roles", null);
		RoleList roleList = (RoleList) getProject().getConnection().request(
				getUriPath(), HttpMethod.GET, null, parameters, null, 0,
				AuthResultParsers.getRoleListParser());
		// A missing list becomes an empty one, so callers can iterate over it and add to it
		// without null checks.
		if (roleList.roles == null) {
			roleList.roles = new ArrayList<RoleModel>();
		}

		return roleList;
	}

	private void saveRoles(RoleList roleList) throws ODPSException,
			ClientException {
		// Same "roles" key as in loadRoles, so this PUT replaces the list that loadRoles fetched.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("roles", null);
		ObjectMarshaller.MarshalledResult content = ODPSUtils
				.getMarshalledResult(roleList);
		ResponseMessage response = getProject()
				.getConnection()
				.request(getUriPath(), HttpMethod.PUT, null, parameters,
						content.getInput(), content.getLength());
		// The response body is never read; the response is only closed.
		ODPSUtils.closeResponseSilently(response);
	}

	/**
	 * Joins the project's path, "users" and the current model ID.
	 */
	private String getUriPath() {
		return new PathBuilder().append(getProject().getUriPath(), "users",
				model.id).toString();
	}
}
