/*
 * Builds Customer rows from name cards or phone contacts, and deletes customers, writing through
 * the DAOs of the given DatabaseHelper. The name-card and delete paths put their writes in one
 * transaction on the helper's shared AndroidDatabaseConnection: auto-commit is turned off first
 * and turned back on in finally. The contact path makes a single insert. Each new customer is
 * stamped with its creation time and the Add sync state.
 */
package com.bellatro.bnote.service;

import android.text.TextUtils;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.pojo.Contact;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.pojo.NameCard;
import com.bellatro.bnote.util.StringUtils;

import java.sql.SQLException;
import java.util.Date;

/**
 * @category 定义DB 映射操作
 */
public class DBService {
	

	/**
	 * 添加名片到客户
	 */
	public static Customer addNameCardToCustomer(DatabaseHelper helper, NameCard nameCard) {

		// The customer takes the card's customerId as its own id, so the caller must set it first.
		// The five text fields are copied only when non-null. Phones, emails and the address are
		// copied as they are, nulls included.
		Customer customer = new Customer();
		
		if (nameCard.chineseName != null) {
			customer.chineseName = nameCard.chineseName;
		}

		if (nameCard.englishName != null) {
			customer.englishName = nameCard.englishName;
		}

		if (nameCard.company != null) {
			customer.company = nameCard.company;
		}

		if (nameCard.department != null) {
			customer.department = nameCard.department;
		}

		if (nameCard.job != null) {
			customer.job = nameCard.job;
		}
		
		customer.id = nameCard.customerId;
		customer.uid = nameCard.uid;
		
		customer.mobilePhone = nameCard.mobilePhone;
		customer.homePhone = nameCard.homePhone;
		customer.officePhone = nameCard.officePhone;
		customer.faxPhone = nameCard.faxPhone;
		customer.otherPhone1st = nameCard.otherPhone1st;
		customer.otherPhone2nd = nameCard.otherPhone2nd;
		customer.otherPhone3rd = nameCard.otherPhone3rd;
		
		customer.emailAddress = nameCard.emailAddress;
		customer.email2nd = nameCard.email2nd;
		customer.email3rd = nameCard.email3rd;
		
		customer.companyAddress = nameCard.companyAddress;
		
		customer.createTime = new Date().getTime();
		
		customer.cardPic = nameCard.cardPic;
		customer.nameCardId = nameCard.id;
		
		// 设置同步状态
		customer.syncState = SyncState.Add.getRemark();

		AndroidDatabaseConnection adbc = helper.getAdbc();
		try {
			// The customer insert and the card update commit together. On SQLException both are
			// rolled back and the error is only printed, so the method still returns the customer
			// it built even though that customer was not saved.
			adbc.setAutoCommit(false);
			helper.getCustomerDao().create(customer);
			helper.getNameCardDao().update(nameCard);
			adbc.commit(null);
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				adbc.rollback(null);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			adbc.setAutoCommit(true);
		}
		
		return customer;
		
	}

	/**
	 * Deletes the customer and, if it came from a name card, clears that card's isCustomer flag in
	 * the same transaction. A card id that matches no row is skipped. Any failure is rolled back
	 * and rethrown.
	 */
	public static void deleteCustomer(DatabaseHelper helper, Customer customer) throws SQLException {
		
		AndroidDatabaseConnection adbc = helper.getAdbc();
		try {
			adbc.setAutoCommit(false);
			helper.getCustomerDao().delete(customer);
			
			if (!TextUtils.isEmpty(customer.nameCardId)) {
				Dao<NameCard, String> nameCardDao = helper.getNameCardDao();
				NameCard nameCard = nameCardDao.queryForId(customer.nameCardId);
				if (nameCard != null) {
					nameCard.isCustomer = false;
					nameCardDao.update(nameCard);
				}
			}
			
			adbc.commit(null);
		} catch (SQLException e) {
			e.printStackTrace();
			adbc.rollback(null);
			throw e;
		} finally {
			adbc.setAutoCommit(true);
		}
		
	}

	public static Customer addContactToCustomer(DatabaseHelper helper, Contact contact) {
		Customer customer = new Customer();
		
		// Unlike the name-card path, this path generates a fresh UUID and keeps the contact's id
		// in contactId.
		customer.id = StringUtils.getUUID();
		customer.uid = contact.uid;
		customer.chineseName = contact.displayName;
		customer.contactId = contact.id;
		
		// 设置同步状态
		customer.syncState = SyncState.Add.getRemark();
		customer.createTime = customer.updateTime = System.currentTimeMillis();
		
		if (contact.phone != null) {
			customer.mobilePhone = contact.phone;
		}
		
		if (contact.email != null) {
			customer.emailAddress = contact.email;
		}
		
		customer.job = "";
		customer.department = "";
		customer.englishName = "";

		// A failed insert is only printed, and the customer is returned either way.
		try {
			helper.getCustomerDao().create(customer);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return customer;
	}

}
