/*
 * STAND-IN for the in-app billing purchase record (billing is not rebuilt here). PurchasesDTO keeps
 * one per premium term; no purchase is ever made in this build, so every term stays null.
 */
package com.ixlara.ecat.core.util.billing;

public class Purchase {
}
