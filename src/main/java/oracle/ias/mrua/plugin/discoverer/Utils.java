package oracle.ias.mrua.plugin.discoverer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Utils
{

   private static Connection m_dbConnection = null;
   private static String     m_oldPstoreKey = null;
   private static String     m_newPstoreKey = null;
   private static String     m_fromSchema   = null;
   private static String     m_toSchema     = null;


   //--------------------------------------------------------------------------
   // Method    : migratePstoreData
   // Desc      : Replicates the WEBSSO password store for a schema
   // Parameters: sysConn -- A connection to the database
   //                        containing the schemas
   //             fromSchema -- The from schema in the database
   //             toSchema   -- The to schema in the database
   // Returns   : none
   //--------------------------------------------------------------------------
   public static void migratePstoreData(
      Connection sysConn,
      String     fromSchema,
      String     toSchema
   ) throws Exception
   {
      // These statics are overwritten on every call and are read by the private helpers.
      m_dbConnection = sysConn;
      m_fromSchema   = fromSchema;
      m_toSchema     = toSchema;
      // Both keys are read before any row is copied, and m_dbConnection must already be set
      // because getPstoreKey uses it.
      m_oldPstoreKey = getPstoreKey(fromSchema);
      m_newPstoreKey = getPstoreKey(toSchema);

      copyUserinfo();
   }




//----------------------------------------------------------------------------
// Method : getPstoreKey(String schemaName)
// Desc   : Returns the pstore key for a given schema (the last row read from
//          its configuration table, or null if there is none).
//----------------------------------------------------------------------------

   private static String getPstoreKey(String schemaName) throws Exception
   {
      String l_PstoreKey = null;
      PreparedStatement pstmt = null;
      try
      {
         // The schema name is concatenated in because a bind parameter cannot stand for a table
         // name.
         String configTable = schemaName +
                              ".wwsso_ps_configuration_info$";
         String sql_query = " select pstore_key from " + configTable;

         pstmt= m_dbConnection.prepareStatement(sql_query);
         ResultSet rset = pstmt.executeQuery();
         // Only the last row's key is kept, and it stays null if the table is empty.
         while (rset.next())
         {
           l_PstoreKey = rset.getString(1);
         }
         pstmt.close();

         return l_PstoreKey;
      }
      catch(Exception e)
      {
        throw e;
      }
      finally
      {
        // Closing the statement also closes its result set.
        if (pstmt != null) try{pstmt.close();}catch (SQLException f){}
      }
    }

//----------------------------------------------------------------------------
// Method : copyUserinfo
// Desc   : Copies the user info from old schema .wwsso_psex_user_info$ user
//          password credentials to new schema .wwsso_psex_user_info$,
//          re-encrypting them with the new schema's pstore key
//----------------------------------------------------------------------------
   private static void copyUserinfo() throws Exception
   {
      // The pstore keys are bound as parameters: old, new, old, new
      String sql_query = "insert /*+ APPEND */ into "+
            m_toSchema+".wwsso_psex_user_info$"
            +"(subscriber_id, sso_username, app_id,app_creator,"
            +"fld_index,app_username, app_password,user_prefs,"
            +"fname1, fval1, fname2,fval2, fname3, fval3, fname4,"
            +"fval4, fname5, fval5, fname6, fval6, fname7, fval7,"
            +"fname8, fval8, fname9, fval9) select subscriber_id,"
            +"sso_username, app_id, '"
            +m_toSchema+"', fld_index, "+m_toSchema+".wwsso_api_private.encrypt("
            +m_toSchema+".wwsso_api_private.decrypt(app_username"
            +",?),"
            +"?),"
            +m_toSchema+".wwsso_api_private.encrypt"
            +"("+m_toSchema+".wwsso_api_private.decrypt"
            +"(app_password,?),"
            +"?"+")"+",user_prefs,"
            +"fname1,fval1,fname2, fval2, fname3, "
            +"fval3,fname4, fval4, fname5, fval5,"
            +"fname6, fval6, "
            +"fname7,fval7, fname8, fval8, fname9, fval9 "
            +"from "+
            m_fromSchema+".wwsso_psex_user_info$ "
            +"where fld_index not in ( "
            +"select fld_index "
            +"from "+
            m_toSchema+".wwsso_psex_user_info$) "
            +" and (app_id = "+MigrateDiscoConnection.NEW_PRIVATE_APP_ID
            +" or app_id = "+MigrateDiscoConnection.PUBLIC_APP_ID
            +" or (app_id = "+MigrateDiscoConnection.OLD_PRIVATE_APP_ID
            +" and fld_index not in ( "
            +"select fld_index "
            +"from "+m_fromSchema+".wwsso_psex_user_info$ "
            +"where app_id = "+MigrateDiscoConnection.NEW_PRIVATE_APP_ID
            +"))"
            +")";

      // Rows whose fld_index already exists in the target are skipped, so a rerun adds no
      // duplicates; an app_id 1325 row is copied only if no 1327 row in the source shares its
      // fld_index.
      PreparedStatement pstmt = null;
      try
      {
         pstmt= m_dbConnection.prepareStatement(sql_query);
         // Bind order follows the query: 1 decrypts app_username with the old key, 2 re-encrypts
         // it with the new key, and 3 and 4 do the same for app_password.
         pstmt.setString(1, m_oldPstoreKey);
         pstmt.setString(2, m_newPstoreKey);
         pstmt.setString(3, m_oldPstoreKey);
         pstmt.setString(4, m_newPstoreKey);
         pstmt.execute();
         m_dbConnection.commit();
      }
      catch(Exception e)
      {
         // A failed rollback is ignored so that the original exception reaches the caller.
         try{m_dbConnection.rollback();}catch (SQLException f){}
         throw e;
      }
      finally
      {
         if (pstmt != null) try{pstmt.close();}catch (SQLException f){}
      }
   }

}
