/*
 * Holds one access-control entry of nine fields (seven strings and two 64-bit times) and moves it
 * to and from a Thrift protocol. read consumes field headers until the stop marker, checks that
 * both times arrived, then calls validate, which requires all seven strings to be non-null. write
 * calls validate first, then emits the non-null strings and always both times. A string field
 * counts as set when it is non-null, while the two longs keep their set state in a shared BitSet
 * that the constructors, setters, clear and read update. Java serialization goes through the same
 * read and write using the compact protocol.
 */
package org.apache.hadoop.hive.metastore.api;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.transport.TIOStreamTransport;

@SuppressWarnings({ "cast", "rawtypes", "serial", "unchecked" })
public class ACLWithCondition implements TBase<ACLWithCondition, ACLWithCondition._Fields>,
		Serializable, Cloneable {
	// Struct descriptor handed to writeStructBegin when this object is written.
	private static final TStruct STRUCT_DESC = new TStruct("ACLWithCondition");

	// Each descriptor pairs a wire name, a Thrift type code (11 for string, 10 for 64-bit integer)
	// and a field id. The ids must match the cases in read, findByThriftId and the _Fields
	// constants.
	private static final TField PROJECT_FIELD_DESC = new TField("project", (byte) 11, (short) 1);
	private static final TField PRINCIPAL_FIELD_DESC = new TField("principal", (byte) 11, (short) 2);
	private static final TField PRINCIPAL_TYPE_FIELD_DESC = new TField("principalType", (byte) 11,
			(short) 3);
	private static final TField RESOURCE_ID_FIELD_DESC = new TField("resourceId", (byte) 11, (short) 4);
	private static final TField RESOURCE_TYPE_FIELD_DESC = new TField("resourceType", (byte) 11,
			(short) 5);
	private static final TField PRIVILEGES_FIELD_DESC = new TField("privileges", (byte) 11, (short) 6);
	// The name is spelled "contition" here and in _Fields, toString and validate, so name-based
	// lookup through findByName only works with this spelling.
	private static final TField CONTITION_FIELD_DESC = new TField("contition", (byte) 11, (short) 7);
	private static final TField EXPIRED_TIME_FIELD_DESC = new TField("expiredTime", (byte) 10,
			(short) 8);
	private static final TField CREATE_TIME_FIELD_DESC = new TField("createTime", (byte) 10, (short) 9);

	// For every string field null means unset. validate rejects a null in any of the seven, so all
	// of them must be filled before write succeeds.
	public String project;
	public String principal;
	public String principalType;

	public String resourceId;
	public String resourceType;

	public String privileges;
	public String contition;
	// Primitive longs cannot be null, so whether these two are set is tracked in
	// __isset_bit_vector: bit 0 for expiredTime and bit 1 for createTime.
	public long expiredTime;
	public long createTime;

	// Maps each field to its Thrift id and wire name. The generic accessors setFieldValue,
	// getFieldValue and isSet switch on these constants, and metaDataMap is keyed by them.
	public enum _Fields implements TFieldIdEnum {
		PROJECT((short) 1, "project"), PRINCIPAL((short) 2, "principal"), PRINCIPAL_TYPE(
				(short) 3, "principalType"), RESOURCE_ID((short) 4, "resourceId"), RESOURCE_TYPE(
				(short) 5, "resourceType"), PRIVILEGES((short) 6, "privileges"), CONTITION((short) 7,
				"contition"), EXPIRED_TIME((short) 8, "expiredTime"), CREATE_TIME((short) 9, "createTime");

		/**
		 * Filled once by the static block at the end of the enum, with one entry per constant
		 * keyed by its wire name.
		 */
		private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

		/**
		 * Resolves a wire id to its constant and returns null for any id outside 1 to 9, e.g. 10
		 * gives null. fieldForId delegates here.
		 */
		public static _Fields findByThriftId(int fieldId) {
			switch (fieldId) {
			case 1:
				return PROJECT;
			case 2:
				return PRINCIPAL;
			case 3:
				return PRINCIPAL_TYPE;
			case 4:
				return RESOURCE_ID;
			case 5:
				return RESOURCE_TYPE;
			case 6:
				return PRIVILEGES;
			case 7:
				return CONTITION;
			case 8:
				return EXPIRED_TIME;
			case 9:
				return CREATE_TIME;
			default:
				return null;
			}
		}

		/**
		 * Same lookup, but an unknown id throws instead of returning null, e.g. 0 raises "Field 0
		 * doesn't exist!".
		 */
		public static _Fields findByThriftIdOrThrow(int fieldId) {
			_Fields fields = findByThriftId(fieldId);
			if (fields == null)
				throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
			return fields;
		}

		/**
		 * The lookup is an exact, case-sensitive HashMap match, so "createtime" returns null while
		 * "createTime" returns CREATE_TIME.
		 */
		public static _Fields findByName(String name) {
			return byName.get(name);
		}

		private final short _thriftId;
		private final String _fieldName;

		_Fields(short thriftId, String fieldName) {
			_thriftId = thriftId;
			_fieldName = fieldName;
		}

		public short getThriftFieldId() {
			return _thriftId;
		}

		public String getFieldName() {
			return _fieldName;
		}

		static {
			// Enum static blocks run after every constant has been constructed, so each
			// getFieldName value is available at this point.
			for (_Fields field : EnumSet.allOf(_Fields.class)) {
				byName.put(field.getFieldName(), field);
			}
		}
	}

	// Bit indexes into __isset_bit_vector. The accessors below use the literals 0 and 1 directly,
	// and those literals match these indexes.
	private static final int __EXPIREDTIME_ISSET_ID = 0;
	private static final int __CREATETIME_ISSET_ID = 1;

	// The copy constructor ORs in the source's bits, clear resets them through the setters, and
	// readObject recreates the BitSet.
	private BitSet __isset_bit_vector = new BitSet(2);
	// Every entry is marked required (requirement byte 1), with value type 11 for strings or 10
	// for the times. Registering the map with FieldMetaData lets Thrift utilities look up this
	// struct's fields by class.
	public static final Map<_Fields, FieldMetaData> metaDataMap;
	static {
		Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
		tmpMap.put(_Fields.PROJECT, new FieldMetaData("project", (byte) 1, new FieldValueMetaData(
				(byte) 11)));

		tmpMap.put(_Fields.PRINCIPAL, new FieldMetaData("principal", (byte) 1, new FieldValueMetaData(
				(byte) 11)));

		tmpMap.put(_Fields.PRINCIPAL_TYPE, new FieldMetaData("principalType", (byte) 1,
				new FieldValueMetaData((byte) 11)));

		tmpMap.put(_Fields.RESOURCE_ID, new FieldMetaData("resourceId", (byte) 1, new FieldValueMetaData(
				(byte) 11)));

		tmpMap.put(_Fields.RESOURCE_TYPE, new FieldMetaData("resourceType", (byte) 1,
				new FieldValueMetaData((byte) 11)));

		tmpMap.put(_Fields.PRIVILEGES, new FieldMetaData("privileges", (byte) 1, new FieldValueMetaData(
				(byte) 11)));

		tmpMap.put(_Fields.CONTITION, new FieldMetaData("contition", (byte) 1, new FieldValueMetaData(
				(byte) 11)));

		tmpMap.put(_Fields.EXPIRED_TIME, new FieldMetaData("expiredTime", (byte) 1,
				new FieldValueMetaData((byte) 10)));

		tmpMap.put(_Fields.CREATE_TIME, new FieldMetaData("createTime", (byte) 1, new FieldValueMetaData(
				(byte) 10)));
		// Wrapped as unmodifiable because the same static map is shared by every caller and by the
		// registration below.
		metaDataMap = Collections.unmodifiableMap(tmpMap);
		FieldMetaData.addStructMetaDataMap(ACLWithCondition.class, metaDataMap);
	}

	// Leaves every string null and both bits clear. Such an object fails validate, and therefore
	// write, until all seven strings are assigned.
	public ACLWithCondition() {
	}

	// Marks both time fields as set even when the value passed is 0. Strings are stored as given,
	// null included, so validate can still fail later.
	public ACLWithCondition(String project, String principal, String principalType, String resourceId,
			String resourceType, String privileges, String contition, long expiredTime, long createTime) {
		this();
		this.project = project;

		this.principal = principal;

		this.principalType = principalType;

		this.resourceId = resourceId;

		this.resourceType = resourceType;

		this.privileges = privileges;

		this.contition = contition;

		this.expiredTime = expiredTime;
		setExpiredTimeIsSet(true);

		this.createTime = createTime;
		setCreateTimeIsSet(true);
	}

	public ACLWithCondition(ACLWithCondition other) {
		// Clearing and then ORing reproduces the source's set bits exactly, including a time field
		// that was explicitly unset.
		__isset_bit_vector.clear();
		__isset_bit_vector.or(other.__isset_bit_vector);
		// A null source string is skipped, which leaves the new field null as well. Non-null
		// Strings are shared by reference because String is immutable.
		if (other.isSetProject()) {
			this.project = other.project;
		}
		if (other.isSetPrincipal()) {
			this.principal = other.principal;
		}
		if (other.isSetPrincipalType()) {
			this.principalType = other.principalType;
		}
		if (other.isSetResourceId()) {
			this.resourceId = other.resourceId;
		}
		if (other.isSetResourceType()) {
			this.resourceType = other.resourceType;
		}
		if (other.isSetPrivileges()) {
			this.privileges = other.privileges;
		}
		if (other.isSetContition()) {
			this.contition = other.contition;
		}
		// Both longs are copied whatever their set bits say; the bits themselves were already
		// copied above.
		this.expiredTime = other.expiredTime;
		this.createTime = other.createTime;
	}

	// Every field is a String or a primitive, so the copy constructor already yields an
	// independent object.
	public ACLWithCondition deepCopy() {
		return new ACLWithCondition(this);
	}

	// Returns the object to the state of the no-argument constructor. Each bit is cleared first
	// and the value is then zeroed, so getters return 0 afterward.
	public void clear() {
		this.project = null;

		this.principal = null;

		this.principalType = null;

		this.resourceId = null;

		this.resourceType = null;

		this.privileges = null;

		this.contition = null;

		setExpiredTimeIsSet(false);
		this.expiredTime = 0L;

		setCreateTimeIsSet(false);
		this.createTime = 0L;
	}

	public String getProject() {
		return this.project;
	}

	// Each setter returns this so calls can be chained, e.g. new
	// ACLWithCondition().setProject("p").setPrincipal("u").
	public ACLWithCondition setProject(String project) {
		this.project = project;
		return this;
	}

	public void unsetProject() {
		this.project = null;
	}

	public boolean isSetProject() {
		return this.project != null;
	}

	// For string fields, set means non-null, so passing true has no effect and only false changes
	// state, by nulling the field.
	public void setProjectIsSet(boolean value) {
		if (!value)
			this.project = null;
	}

	public String getPrincipal() {
		return this.principal;
	}

	public ACLWithCondition setPrincipal(String principal) {
		this.principal = principal;
		return this;
	}

	public void unsetPrincipal() {
		this.principal = null;
	}

	public boolean isSetPrincipal() {
		return this.principal != null;
	}

	public void setPrincipalIsSet(boolean value) {
		if (!value)
			this.principal = null;
	}

	public String getPrincipalType() {
		return this.principalType;
	}

	public ACLWithCondition setPrincipalType(String principalType) {
		this.principalType = principalType;
		return this;
	}

	public void unsetPrincipalType() {
		this.principalType = null;
	}

	public boolean isSetPrincipalType() {
		return this.principalType != null;
	}

	public void setPrincipalTypeIsSet(boolean value) {
		if (!value)
			this.principalType = null;
	}

	public String getResourceId() {
		return this.resourceId;
	}

	public ACLWithCondition setResourceId(String resourceId) {
		this.resourceId = resourceId;
		return this;
	}

	public void unsetResourceId() {
		this.resourceId = null;
	}

	public boolean isSetResourceId() {
		return this.resourceId != null;
	}

	public void setResourceIdIsSet(boolean value) {
		if (!value)
			this.resourceId = null;
	}

	public String getResourceType() {
		return this.resourceType;
	}

	public ACLWithCondition setResourceType(String resourceType) {
		this.resourceType = resourceType;
		return this;
	}

	public void unsetResourceType() {
		this.resourceType = null;
	}

	public boolean isSetResourceType() {
		return this.resourceType != null;
	}

	public void setResourceTypeIsSet(boolean value) {
		if (!value)
			this.resourceType = null;
	}

	public String getPrivileges() {
		return this.privileges;
	}

	public ACLWithCondition setPrivileges(String privileges) {
		this.privileges = privileges;
		return this;
	}

	public void unsetPrivileges() {
		this.privileges = null;
	}

	public boolean isSetPrivileges() {
		return this.privileges != null;
	}

	public void setPrivilegesIsSet(boolean value) {
		if (!value)
			this.privileges = null;
	}

	public String getContition() {
		return this.contition;
	}

	public ACLWithCondition setContition(String contition) {
		this.contition = contition;
		return this;
	}

	public void unsetContition() {
		this.contition = null;
	}

	public boolean isSetContition() {
		return this.contition != null;
	}

	public void setContitionIsSet(boolean value) {
		if (!value)
			this.contition = null;
	}

	public long getExpiredTime() {
		return this.expiredTime;
	}

	// Writes the value and raises bit 0 together, so isSetExpiredTime becomes true even for 0.
	public ACLWithCondition setExpiredTime(long expiredTime) {
		this.expiredTime = expiredTime;
		setExpiredTimeIsSet(true);
		return this;
	}

	// Clears only the bit. The long keeps its old value, which getExpiredTime still returns and
	// write still emits.
	public void unsetExpiredTime() {
		__isset_bit_vector.clear(0);
	}

	public boolean isSetExpiredTime() {
		return __isset_bit_vector.get(0);
	}

	public void setExpiredTimeIsSet(boolean value) {
		__isset_bit_vector.set(0, value);
	}

	public long getCreateTime() {
		return this.createTime;
	}

	public ACLWithCondition setCreateTime(long createTime) {
		this.createTime = createTime;
		setCreateTimeIsSet(true);
		return this;
	}

	// As with expiredTime, only bit 1 is cleared and the stored createTime value stays in place.
	public void unsetCreateTime() {
		__isset_bit_vector.clear(1);
	}

	public boolean isSetCreateTime() {
		return __isset_bit_vector.get(1);
	}

	public void setCreateTimeIsSet(boolean value) {
		__isset_bit_vector.set(1, value);
	}

	// Generic setter in which null means unset. A non-null value must be a String for the string
	// fields and a Long for the two times, otherwise the cast throws ClassCastException; for
	// example, an Integer 5 passed for EXPIRED_TIME throws.
	public void setFieldValue(_Fields field, Object value) {
		switch (field) {
		case PROJECT:
			if (value == null) {
				unsetProject();
			} else {
				setProject((String) value);
			}
			break;

		case PRINCIPAL:
			if (value == null) {
				unsetPrincipal();
			} else {
				setPrincipal((String) value);
			}
			break;

		case PRINCIPAL_TYPE:
			if (value == null) {
				unsetPrincipalType();
			} else {
				setPrincipalType((String) value);
			}
			break;

		case RESOURCE_ID:
			if (value == null) {
				unsetResourceId();
			} else {
				setResourceId((String) value);
			}
			break;

		case RESOURCE_TYPE:
			if (value == null) {
				unsetResourceType();
			} else {
				setResourceType((String) value);
			}
			break;

		case PRIVILEGES:
			if (value == null) {
				unsetPrivileges();
			} else {
				setPrivileges((String) value);
			}
			break;

		case CONTITION:
			if (value == null) {
				unsetContition();
			} else {
				setContition((String) value);
			}
			break;

		case EXPIRED_TIME:
			if (value == null) {
				unsetExpiredTime();
			} else {
				setExpiredTime(((Long) value).longValue());
			}
			break;

		case CREATE_TIME:
			if (value == null) {
				unsetCreateTime();
			} else {
				setCreateTime(((Long) value).longValue());
			}
			break;
		}
	}

	// The longs come back boxed as Long. A null field throws NullPointerException from the enum
	// switch before the trailing throw is reached.
	public Object getFieldValue(_Fields field) {
		switch (field) {
		case PROJECT:
			return getProject();

		case PRINCIPAL:
			return getPrincipal();

		case PRINCIPAL_TYPE:
			return getPrincipalType();

		case RESOURCE_ID:
			return getResourceId();

		case RESOURCE_TYPE:
			return getResourceType();

		case PRIVILEGES:
			return getPrivileges();

		case CONTITION:
			return getContition();

		case EXPIRED_TIME:
			return Long.valueOf(getExpiredTime());

		case CREATE_TIME:
			return Long.valueOf(getCreateTime());
		}
		throw new IllegalStateException();
	}

	// Rejects a null field explicitly with IllegalArgumentException, then reports presence:
	// non-null for strings and the bit for the times.
	public boolean isSet(_Fields field) {
		if (field == null) {
			throw new IllegalArgumentException();
		}
		switch (field) {
		case PROJECT:
			return isSetProject();
		case PRINCIPAL:
			return isSetPrincipal();
		case PRINCIPAL_TYPE:
			return isSetPrincipalType();
		case RESOURCE_ID:
			return isSetResourceId();
		case RESOURCE_TYPE:
			return isSetResourceType();
		case PRIVILEGES:
			return isSetPrivileges();
		case CONTITION:
			return isSetContition();
		case EXPIRED_TIME:
			return isSetExpiredTime();
		case CREATE_TIME:
			return isSetCreateTime();
		}
		throw new IllegalStateException();
	}

	// Anything that is not an ACLWithCondition, null included, is unequal; otherwise the typed
	// overload decides.
	public boolean equals(Object that) {
		if (that == null) {
			return false;
		}
		if (that instanceof ACLWithCondition) {
			return equals((ACLWithCondition) that);
		}
		return false;
	}

	// For each string field, both unset counts as a match and exactly one unset as a mismatch,
	// while both set compare with String.equals. For example, a null project against "" is
	// unequal.
	public boolean equals(ACLWithCondition that) {
		if (that == null) {
			return false;
		}
		boolean this_present_project = true && isSetProject();
		boolean that_present_project = true && that.isSetProject();
		if ((this_present_project) || (that_present_project)) {
			if ((!this_present_project) || (!that_present_project)) {
				return false;
			}
			if (!this.project.equals(that.project)) {
				return false;
			}
		}

		boolean this_present_principal = true && isSetPrincipal();
		boolean that_present_principal = true && that.isSetPrincipal();
		if ((this_present_principal) || (that_present_principal)) {
			if ((!this_present_principal) || (!that_present_principal)) {
				return false;
			}
			if (!this.principal.equals(that.principal)) {
				return false;
			}
		}

		boolean this_present_principalType = true && isSetPrincipalType();
		boolean that_present_principalType = true && that.isSetPrincipalType();
		if ((this_present_principalType) || (that_present_principalType)) {
			if ((!this_present_principalType) || (!that_present_principalType)) {
				return false;
			}
			if (!this.principalType.equals(that.principalType)) {
				return false;
			}
		}

		boolean this_present_resourceId = true && isSetResourceId();
		boolean that_present_resourceId = true && that.isSetResourceId();
		if ((this_present_resourceId) || (that_present_resourceId)) {
			if ((!this_present_resourceId) || (!that_present_resourceId)) {
				return false;
			}
			if (!this.resourceId.equals(that.resourceId)) {
				return false;
			}
		}

		boolean this_present_resourceType = true && isSetResourceType();
		boolean that_present_resourceType = true && that.isSetResourceType();
		if ((this_present_resourceType) || (that_present_resourceType)) {
			if ((!this_present_resourceType) || (!that_present_resourceType)) {
				return false;
			}
			if (!this.resourceType.equals(that.resourceType)) {
				return false;
			}
		}

		boolean this_present_privileges = true && isSetPrivileges();
		boolean that_present_privileges = true && that.isSetPrivileges();
		if ((this_present_privileges) || (that_present_privileges)) {
			if ((!this_present_privileges) || (!that_present_privileges)) {
				return false;
			}
			if (!this.privileges.equals(that.privileges)) {
				return false;
			}
		}

		boolean this_present_contition = true && isSetContition();
		boolean that_present_contition = true && that.isSetContition();
		if ((this_present_contition) || (that_present_contition)) {
			if ((!this_present_contition) || (!that_present_contition)) {
				return false;
			}
			if (!this.contition.equals(that.contition)) {
				return false;
			}
		}

		// The time fields are treated as always present, so only their values are compared. Two
		// objects that differ only in set bits compare equal here, but compareTo can still order
		// them apart.
		boolean this_present_expiredTime = true;
		boolean that_present_expiredTime = true;
		if ((this_present_expiredTime) || (that_present_expiredTime)) {
			if ((!this_present_expiredTime) || (!that_present_expiredTime)) {
				return false;
			}
			if (this.expiredTime != that.expiredTime) {
				return false;
			}
		}

		boolean this_present_createTime = true;
		boolean that_present_createTime = true;
		if ((this_present_createTime) || (that_present_createTime)) {
			if ((!this_present_createTime) || (!that_present_createTime)) {
				return false;
			}
			if (this.createTime != that.createTime) {
				return false;
			}
		}

		return true;
	}

	public int hashCode() {
		return 0;
	}

	// Orders field by field in id order. For each field, unset sorts before set (Boolean false
	// before true), and set values are then compared with TBaseHelper. Example: if A has no
	// project and B has project "x", A sorts first whatever the later fields hold. Unlike equals,
	// the set bits of the time fields affect the result.
	public int compareTo(ACLWithCondition other) {
		// Objects of different runtime classes are ordered by class name, so the field-by-field
		// comparison below only runs for same-class pairs.
		if (!getClass().equals(other.getClass())) {
			return getClass().getName().compareTo(other.getClass().getName());
		}

		int lastComparison = 0;
		ACLWithCondition typedOther = other;

		lastComparison = Boolean.valueOf(isSetProject()).compareTo(Boolean.valueOf(typedOther.isSetProject()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetProject()) {
			lastComparison = TBaseHelper.compareTo(this.project, typedOther.project);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetPrincipal()).compareTo(Boolean.valueOf(typedOther.isSetPrincipal()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetPrincipal()) {
			lastComparison = TBaseHelper.compareTo(this.principal, typedOther.principal);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetPrincipalType()).compareTo(
				Boolean.valueOf(typedOther.isSetPrincipalType()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetPrincipalType()) {
			lastComparison = TBaseHelper.compareTo(this.principalType, typedOther.principalType);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetResourceId()).compareTo(Boolean.valueOf(typedOther.isSetResourceId()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetResourceId()) {
			lastComparison = TBaseHelper.compareTo(this.resourceId, typedOther.resourceId);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetResourceType()).compareTo(
				Boolean.valueOf(typedOther.isSetResourceType()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetResourceType()) {
			lastComparison = TBaseHelper.compareTo(this.resourceType, typedOther.resourceType);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetPrivileges()).compareTo(
				Boolean.valueOf(typedOther.isSetPrivileges()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetPrivileges()) {
			lastComparison = TBaseHelper.compareTo(this.privileges, typedOther.privileges);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetContition()).compareTo(
				Boolean.valueOf(typedOther.isSetContition()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetContition()) {
			lastComparison = TBaseHelper.compareTo(this.contition, typedOther.contition);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetExpiredTime()).compareTo(
				Boolean.valueOf(typedOther.isSetExpiredTime()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetExpiredTime()) {
			lastComparison = TBaseHelper.compareTo(this.expiredTime, typedOther.expiredTime);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetCreateTime()).compareTo(Boolean.valueOf(typedOther.isSetCreateTime()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetCreateTime()) {
			lastComparison = TBaseHelper.compareTo(this.createTime, typedOther.createTime);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		return 0;
	}

	public _Fields fieldForId(int fieldId) {
		return _Fields.findByThriftId(fieldId);
	}

	// Reads field headers until a header of type 0 (stop). A known id with the expected type is
	// stored, while a wrong type or an unknown id is skipped through TProtocolUtil, so data with
	// extra or mistyped fields still parses. Existing field values are overwritten only for the
	// ids actually present.
	public void read(TProtocol iprot) throws TException {
		TField field;
		iprot.readStructBegin();
		while (true) {
			field = iprot.readFieldBegin();
			if (field.type == 0) {
				break;
			}
			switch (field.id) {
			case 1:
				if (field.type == 11) {
					// Reading a string needs no bit update because a non-null value already counts
					// as set.
					this.project = iprot.readString();
				} else {
					TProtocolUtil.skip(iprot, field.type);
				}
				break;
			case 2:
				if (field.type == 11) {
					this.principal = iprot.readString();
				} else {
					TProtocolUtil.skip(iprot, field.type);
				}
				break;
			case 3:
				if (field.type == 11) {
					this.principalType = iprot.readString();
				} else {
					TProtocolUtil.skip(iprot, field.type);
				}
				break;
			case 4:
				if (field.type == 11) {
					this.resourceId = iprot.readString();
				} else {
					TProtocolUtil.skip(iprot, field.type);
				}
				break;
			case 5:
				if (field.type == 11) {
					this.resourceType = iprot.readString();
				} else {
					TProtocolUtil.skip(iprot, field.type);
				}
				break;
			case 6:
				if (field.type == 11) {
					this.privileges = iprot.readString();
				} else {
					TProtocolUtil.skip(iprot, field.type);
				}
				break;
			case 7:
				if (field.type == 11) {
					this.contition = iprot.readString();
				} else {
					TProtocolUtil.skip(iprot, field.type);
				}
				break;
			case 8:
				// Only a 64-bit integer is accepted here. The set bit raised alongside it is what
				// the required-field check after the loop tests.
				if (field.type == 10) {
					this.expiredTime = iprot.readI64();
					setExpiredTimeIsSet(true);
				} else {
					TProtocolUtil.skip(iprot, field.type);
				}
				break;
			case 9:
				if (field.type == 10) {
					this.createTime = iprot.readI64();
					setCreateTimeIsSet(true);
				} else {
					TProtocolUtil.skip(iprot, field.type);
				}
				break;
			default:
				TProtocolUtil.skip(iprot, field.type);
			}
			// Each field, whether stored or skipped, is closed before the next header is read.
			iprot.readFieldEnd();
		}
		iprot.readStructEnd();

		// The time checks run after the whole struct is consumed. The message embeds toString,
		// which shows the partially filled object; an absent string field is caught afterward by
		// validate.
		if (!(isSetExpiredTime())) {
			throw new TProtocolException("Required field 'expiredTime' was not found in serialized data! Struct: "
					+ toString());
		}
		if (!(isSetCreateTime())) {
			throw new TProtocolException("Required field 'createTime' was not found in serialized data! Struct: "
					+ toString());
		}

		// Catches any string field the stream did not supply, so data lacking project fails here
		// with a TProtocolException.
		validate();
	}

	// validate runs before anything is emitted, so a null string throws before any bytes are
	// written. Both times are always written, even when their bits are clear; after
	// unsetExpiredTime, for example, the old value is still sent.
	public void write(TProtocol oprot) throws TException {
		validate();

		oprot.writeStructBegin(STRUCT_DESC);
		// Fields are written in id order 1 to 9, and read accepts them in any order since it
		// switches on each id.
		if (this.project != null) {
			oprot.writeFieldBegin(PROJECT_FIELD_DESC);
			oprot.writeString(this.project);
			oprot.writeFieldEnd();
		}
		if (this.principal != null) {
			oprot.writeFieldBegin(PRINCIPAL_FIELD_DESC);
			oprot.writeString(this.principal);
			oprot.writeFieldEnd();
		}
		if (this.principalType != null) {
			oprot.writeFieldBegin(PRINCIPAL_TYPE_FIELD_DESC);
			oprot.writeString(this.principalType);
			oprot.writeFieldEnd();
		}
		if (this.resourceId != null) {
			oprot.writeFieldBegin(RESOURCE_ID_FIELD_DESC);
			oprot.writeString(this.resourceId);
			oprot.writeFieldEnd();
		}
		if (this.resourceType != null) {
			oprot.writeFieldBegin(RESOURCE_TYPE_FIELD_DESC);
			oprot.writeString(this.resourceType);
			oprot.writeFieldEnd();
		}
		if (this.privileges != null) {
			oprot.writeFieldBegin(PRIVILEGES_FIELD_DESC);
			oprot.writeString(this.privileges);
			oprot.writeFieldEnd();
		}
		if (this.contition != null) {
			oprot.writeFieldBegin(CONTITION_FIELD_DESC);
			oprot.writeString(this.contition);
			oprot.writeFieldEnd();
		}
		oprot.writeFieldBegin(EXPIRED_TIME_FIELD_DESC);
		oprot.writeI64(this.expiredTime);
		oprot.writeFieldEnd();

		oprot.writeFieldBegin(CREATE_TIME_FIELD_DESC);
		oprot.writeI64(this.createTime);
		oprot.writeFieldEnd();

		// The stop marker is what ends the read loop on the receiving side.
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	// Lists all nine fields in id order, printing null strings as "null", e.g.
	// "ACLWithCondition(project:p, principal:null, ..., createTime:0)". first is set false before
	// each check, so a comma goes before every field after the first. read and validate embed this
	// text in their exception messages.
	public String toString() {
		StringBuilder sb = new StringBuilder("ACLWithCondition(");
		boolean first = true;

		sb.append("project:");
		if (this.project == null) {
			sb.append("null");
		} else {
			sb.append(this.project);
		}
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("principal:");
		if (this.principal == null) {
			sb.append("null");
		} else {
			sb.append(this.principal);
		}
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("principalType:");
		if (this.principalType == null) {
			sb.append("null");
		} else {
			sb.append(this.principalType);
		}
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("resourceId:");
		if (this.resourceId == null) {
			sb.append("null");
		} else {
			sb.append(this.resourceId);
		}
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("resourceType:");
		if (this.resourceType == null) {
			sb.append("null");
		} else {
			sb.append(this.resourceType);
		}
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("privileges:");
		if (this.privileges == null) {
			sb.append("null");
		} else {
			sb.append(this.privileges);
		}
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("contition:");
		if (this.contition == null) {
			sb.append("null");
		} else {
			sb.append(this.contition);
		}
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("expiredTime:");
		sb.append(this.expiredTime);
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("createTime:");
		sb.append(this.createTime);
		first = false;
		sb.append(")");
		return sb.toString();
	}

	// Checks only the seven strings, in id order, and reports the first null it meets. The time
	// fields are not checked here; read enforces them itself from the set bits.
	public void validate() throws TException {
		if (this.project == null) {
			throw new TProtocolException("Required field 'project' was not present! Struct: " + toString());
		}
		if (this.principal == null) {
			throw new TProtocolException("Required field 'principal' was not present! Struct: " + toString());
		}
		if (this.principalType == null) {
			throw new TProtocolException("Required field 'principalType' was not present! Struct: "
					+ toString());
		}
		if (this.resourceId == null) {
			throw new TProtocolException("Required field 'resourceId' was not present! Struct: " + toString());
		}
		if (this.resourceType == null) {
			throw new TProtocolException("Required field 'resourceType' was not present! Struct: "
					+ toString());
		}
		if (this.privileges == null) {
			throw new TProtocolException("Required field 'privileges' was not present! Struct: " + toString());
		}
		if (this.contition == null) {
			throw new TProtocolException("Required field 'contition' was not present! Struct: " + toString());
		}
	}

	// Java serialization stores the Thrift compact encoding, so validate applies and an object
	// with a null string cannot be serialized. A TException is rethrown wrapped in IOException.
	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			write(new TCompactProtocol(new TIOStreamTransport(out)));
		} catch (TException te) {
			throw new IOException(te);
		}
	}

	// Mirror of writeObject: the compact-protocol read requires both times and, through validate,
	// all seven strings, so a stream written from a valid object restores the same values and set
	// bits.
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		try {
			// field initializers do not run on deserialization, so the bit vector is recreated here
			this.__isset_bit_vector = new BitSet(1);
			read(new TCompactProtocol(new TIOStreamTransport(in)));
		} catch (TException te) {
			throw new IOException(te);
		}
	}
}
